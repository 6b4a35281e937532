// Stand-in for the AMap SDK's com.amap.api.navi.model.InnerNaviInfo (not served by any
// registry): the guidance state that the navigation panels show. Distances are in metres, times
// in seconds; icon data, when present, is an encoded bitmap of the turn icon.
package com.amap.api.navi.model;

public class InnerNaviInfo {
    private int curStepRetainDistance;
    private String nextRoadName;
    private int pathRetainTime;
    private int pathRetainDistance;
    private byte[] iconData;
    private int iconType;

    public InnerNaviInfo(int curStepRetainDistance, String nextRoadName, int pathRetainTime, int pathRetainDistance,
            byte[] iconData, int iconType) {
        this.curStepRetainDistance = curStepRetainDistance;
        this.nextRoadName = nextRoadName;
        this.pathRetainTime = pathRetainTime;
        this.pathRetainDistance = pathRetainDistance;
        this.iconData = iconData;
        this.iconType = iconType;
    }

    public int getCurStepRetainDistance() {
        return curStepRetainDistance;
    }

    public String getNextRoadName() {
        return nextRoadName;
    }

    public int getPathRetainTime() {
        return pathRetainTime;
    }

    public int getPathRetainDistance() {
        return pathRetainDistance;
    }

    public byte[] getIconData() {
        return iconData;
    }

    public int getIconType() {
        return iconType;
    }
}
