/*
 * Builds the profile tab. onCreateView binds the views, fills them from the cached MyPageModel
 * JSON or with zero placeholders, wires the two navigation rows, then starts the order-list
 * request. setModel is the public entry for fresh data and drops the model if the views are not
 * bound yet. showScore writes the score as text and lights up to five star images from it.
 */
package com.belderen.sdkx4b.tab;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.activity.EarningsActivity;
import com.belderen.sdkx4b.activity.OrderActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.MyPageModel;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.widget.CircleImageView;

import java.text.DecimalFormat;

public class MeFragment extends Fragment
{
	private View rootView;

	private CircleImageView avatarImage;
	private TextView nameText;
	private TextView scoreText;
	private TextView completionRateText;
	private TextView monthProfitText;
	private TextView orderCountText;
	private FrameLayout queryProfitLayout;
	private FrameLayout queryOrderLayout;
	/**
	 * Five star views, index 0 to 4, filled by showScore.
	 */
	private ImageView[] starImages = new ImageView[5];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_me, container, false);

		// 绑定控件
		bindViews();
		// 初始化数据
		initData();
		//初始化监听事件
		initListeners();

		// Only starts the request; this method reads no result.
		HttpManager.fetchOrderList();

		return rootView;
	}

	private void bindViews()
	{
		avatarImage = (CircleImageView) rootView.findViewById(R.id.head);
		nameText = (TextView) rootView.findViewById(R.id.name);
		scoreText = (TextView) rootView.findViewById(R.id.score);
		completionRateText = (TextView) rootView.findViewById(R.id.completion_rate);
		monthProfitText = (TextView) rootView.findViewById(R.id.month_profit);
		orderCountText = (TextView) rootView.findViewById(R.id.order_count);
		queryProfitLayout = (FrameLayout) rootView.findViewById(R.id.query_profit);
		queryOrderLayout = (FrameLayout) rootView.findViewById(R.id.query_order);
		starImages[0] = (ImageView) rootView.findViewById(R.id.star1);
		starImages[1] = (ImageView) rootView.findViewById(R.id.star2);
		starImages[2] = (ImageView) rootView.findViewById(R.id.star3);
		starImages[3] = (ImageView) rootView.findViewById(R.id.star4);
		starImages[4] = (ImageView) rootView.findViewById(R.id.star5);

	}

	private void initData()
	{
		if (Preferences.getMyPage() != null)
		{
			MyPageModel model = AppUtils.gson.fromJson(Preferences.getMyPage(), MyPageModel.class);
			setModel(model);
		}
		else
		{
			// Without a cache, the numbers show zero (the "0.0" pattern gives "0.0"), while the
			// name, score and stars stay as the layout defines them.
			DecimalFormat format = new DecimalFormat("0.0");
			completionRateText.setText(format.format(0L));
			monthProfitText.setText(AppUtils.twoDecimalFormat.format(0L));
			orderCountText.setText("0");
		}

	}

	private void initListeners()
	{
		queryProfitLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), EarningsActivity.class);
				// EarningsActivity is opened with type 0.
				intent.putExtra("type", 0);
				AppUtils.startActivity(getActivity(), intent);
			}
		});

		queryOrderLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.startActivity(getActivity(), OrderActivity.class);
			}
		});
	}

	private void showScore(float score)
	{
		String shownScore = AppUtils.twoDecimalFormat.format(score);
		// Drops the final character of the formatted text. For example, "4.35" becomes "4.3".
		shownScore = shownScore.substring(0, shownScore.length() - 1); // 去掉最后一位
		scoreText.setText(shownScore);

		// Sets a full star for each whole point. A score of 4.35 fills indexes 0 to 3.
		for (int i = 0; i < (int) score; i++)
			starImages[i].setImageResource(R.mipmap.star);

		// Parses the last two characters of the trimmed text. For "4.3" that is ".3", which gives
		// 0.3.
		float fraction = Float.parseFloat(shownScore.substring(shownScore.length() - 2, shownScore.length()));

		// A fraction from 0.1 up to but not including 0.9 shows a half star at the index after the
		// full ones; 0.3 for 4.35 puts a half star at index 4. A fraction of 0.9 or more shows a
		// full star there, and below 0.1 that star is left unchanged.
		if (fraction >= 0.1f && fraction < 0.9f)
		{
			starImages[(int) score].setImageResource(R.mipmap.star_half);
		}
		else if (fraction >= 0.9f)
		{
			starImages[(int) score].setImageResource(R.mipmap.star);
		}
	}

	public void setModel(MyPageModel model)
	{
		// A null nameText means the views are not bound yet, so the model is ignored. initData
		// reads the cache itself once the view is built.
		if (nameText == null)
			return;

		nameText.setText(model.getName());
		showScore(model.getScore());
		// Completion rate is shown with one decimal, for example 95.25 as "95.3" under
		// DecimalFormat's default half-even rounding.
		DecimalFormat format = new DecimalFormat("0.0");
		completionRateText.setText(format.format(model.getFinishRate()));
		monthProfitText.setText(AppUtils.twoDecimalFormat.format(model.getMonthMakeMoney()));
		orderCountText.setText("" + model.getOrderSum());

		// Loads the avatar from the model's image value, passing R.mipmap.head as the default
		// image.
		MyApp.loadImage(avatarImage, model.getImg(), R.mipmap.head);
	}

}
