/*
 * View animation that turns a view about the Y axis from fromDegrees to toDegrees around a pivot.
 * A Camera supplies the 3D projection, plus a z offset that runs between depth and 0. initialize
 * must run before applyTransformation, since it creates the camera and resolves the pivot values
 * to pixels.
 */
package com.belderen.sdkx4b.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

    private final int pivotXType;//x轴坐标类型
    private final int pivotYType;//y轴坐标类型
    private final float depth;
    private final boolean reverse;
    private final float fromDegrees;
    private final float toDegrees;

    private float pivotX = 0.0f;
    private float pivotY = 0.0f;
    private Camera camera;

    public FlipAnimation(float fromDegrees, float toDegrees, float pivotX,
                         float pivotY, int pivotXType, int pivotYType, float depth,
                         boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotXType = pivotXType;
        this.pivotYType = pivotYType;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
        // resolveSize treats the value as pixels or as a fraction of the view or parent size by
        // its type; 0.5 relative to a 200-pixel-wide view gives 100.
        this.pivotX = resolveSize(pivotXType, pivotX, width, parentWidth);
        this.pivotY = resolveSize(pivotYType, pivotY, height, parentHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime,
                                       Transformation transformation) {
        float fromDegrees = this.fromDegrees;
        float degrees = fromDegrees
                + ((this.toDegrees - fromDegrees) * interpolatedTime);
        float pivotX = this.pivotX;

        float pivotY = this.pivotY;

        Camera camera = this.camera;
        Matrix matrix = transformation.getMatrix();

        // save and restore leave the reused camera unchanged between frames, so rotations don't
        // accumulate.
        camera.save();

        // Without reverse, the z offset runs from depth down to 0; with reverse, it runs from 0 up
        // to depth.
        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }

        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moves the pivot to the origin before the projection and back after it, so the turn is
        // about the pivot rather than the top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
