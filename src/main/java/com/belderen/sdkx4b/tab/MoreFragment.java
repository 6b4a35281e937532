/*
 * Builds the "more" tab, whose rows each open another activity when tapped. Both the product row
 * and the payment QR row open ChooseProductActivity but set different boolean extras, only_browse
 * or face_order, so that one screen serves both uses. The message count text is bound, but nothing
 * here writes to it, and initData is empty.
 */
package com.belderen.sdkx4b.tab;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.activity.BikeListActivity;
import com.belderen.sdkx4b.activity.ChooseProductActivity;
import com.belderen.sdkx4b.activity.MessageActivity;
import com.belderen.sdkx4b.activity.SetupActivity;
import com.belderen.sdkx4b.activity.WebActivity;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;

public class MoreFragment extends Fragment
{
	private View rootView;

	private TextView messageCountText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_more, container, false);

		// 绑定控件
		bindViews();
		// 初始化数据
		initData();
		//初始化监听事件
		initListeners();

		return rootView;
	}

	private void bindViews()
	{
		// Only the message count is kept as a field. The clickable rows are looked up once, inside
		// initListeners.
		messageCountText = (TextView) rootView.findViewById(R.id.message_count);
	}

	private void initData()
	{

	}

	private void initListeners()
	{
		// Opens the product chooser in browse-only mode.
		rootView.findViewById(R.id.product_layout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), ChooseProductActivity.class);
				intent.putExtra("only_browse", true);
				AppUtils.startActivity(getActivity(), intent);
			}
		});

		rootView.findViewById(R.id.pay_qrcode_layout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Opens the same chooser with face_order set instead of only_browse.
				Intent intent = new Intent(getActivity(), ChooseProductActivity.class);
				intent.putExtra("face_order", true);
				AppUtils.startActivity(getActivity(), intent);
			}
		});

		rootView.findViewById(R.id.setup_layout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.startActivity(getActivity(), SetupActivity.class);
			}
		});

		rootView.findViewById(R.id.message_layout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.startActivity(getActivity(), MessageActivity.class);
			}
		});

		rootView.findViewById(R.id.guide_layout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 使用Intent传递WebActivity页面跳转链接
				Intent intent = new Intent(getActivity(), WebActivity.class);
				intent.putExtra("mainUrl", "http://imgcdn.example/outRepair/static/guidelines/guide.html");
				AppUtils.startActivity(getActivity(), intent);
			}
		});


		// Only this row uses ThrottledClickListener; the other rows use a plain OnClickListener.
		rootView.findViewById(R.id.add_bike_layout).setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
                Intent intent = new Intent(getActivity(), BikeListActivity.class);
                AppUtils.startActivity(getActivity(), intent);
			}
		});

	}
}
