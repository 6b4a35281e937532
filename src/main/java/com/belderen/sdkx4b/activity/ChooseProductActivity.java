/*
 * Shows a category pane whose selection fills a product pane, and records quantities per good id
 * in one sparse map shared by every row. Categories arrive through the event bus, which also
 * brings order, payment, cancellation and reimbursability updates that this screen reacts to. A
 * search overlay ranks goods by matching characters and reuses the same row adapter, so counts
 * changed there carry back to the main lists. Confirm either opens the service dialog for an
 * existing order or starts the photo screen with one entry per unit, depending on the startup
 * intent flags.
 */
package com.belderen.sdkx4b.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.dialog.AcceptOrderDialog;
import com.belderen.sdkx4b.dialog.ServiceDialog;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.model.CancelOrderModel;
import com.belderen.sdkx4b.model.Content;
import com.belderen.sdkx4b.model.ContentsModel;
import com.belderen.sdkx4b.model.GoodCategoryModel;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择商品页面
 *
 */
public class ChooseProductActivity extends EventActivity {
    /**
     * Mode flags read once from the intent in onCreate. Face-order mode shows the cancel button
     * and sends confirm to the photo screen. Browse-only mode hides confirm. When both are false
     * the screen edits an existing order.
     */
    private boolean faceOrder, onlyBrowse;
    private View backButton, cancelButton;
    private TextView titleView, totalPriceView;
    private ListView classificationList, productList;
    private FrameTextView confirmButton;
    private ClassificationAdapter classificationAdapter;
    private ProductAdapter productAdapter;
    private ServiceDialog serviceDialog;
    /**
     * Backing list owned by productAdapter. It is cleared and refilled in place, never reassigned,
     * so the adapter keeps seeing the current category's goods.
     */
    private List<GoodCategoryModel.Good> productsInCategory = new ArrayList<>();
    /**
     * Replaced as a whole when event 44 arrives. Both adapters and the lookup helpers read this
     * field on each call, so they pick up the new list without being rebuilt.
     */
    private List<GoodCategoryModel> categories = new ArrayList<>();
    /**
     * Maps good id to chosen quantity. An entry is deleted rather than kept at zero, so a non-zero
     * size means at least one good is chosen, and updateTotal relies on that.
     */
    private SparseIntArray selectedCounts = new SparseIntArray();
    private Animation slideAnimation;
    /**
     * -1 means no order. It is only set when neither face-order nor browse-only mode is on, and it
     * decides which confirm branch runs and whether an order preview is fetched.
     */
    private int orderId = -1;
    private ImageView searchButton, searchClear;
    private RelativeLayout searchLayout;
    private LinearLayout searchBack, searchNullLayout;
    private EditText searchText;
    private ListView searchProductList;
    private ProductAdapter searchAdapter;
    /**
     * Backing list for searchAdapter. It is rebuilt in place on every text change.
     */
    private List<GoodCategoryModel.Good> searchResults = new ArrayList<>();
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_product);
        pageName = "xuanzechanpin";

        // Clears photos a previous visit left in the photo screen's static cache before a new
        // selection starts.
        releaseLastCachedPhotos();

        faceOrder = getIntent().getBooleanExtra("face_order", false);
        onlyBrowse = getIntent().getBooleanExtra("only_browse", false);

        // bindViews must run first because initData and handleClick use the views it looks up.
        // initSearch finds its own views, so it can come last.
        bindViews();
        initData();
        handleClick();
        initSearch();

        if (faceOrder) {
            backButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        } else if (onlyBrowse) {
            confirmButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.GONE);
            // Only the plain order mode reads the order id, so in the other two modes orderId
            // stays -1 and confirm never takes the service-dialog path.
            orderId = getIntent().getIntExtra("orderId", -1);
        }

        // Both lists stay empty until an event with code 44 delivers the category list.
        showLoading();

        HttpManager.fetchNotices();
        new AcceptOrderDialog(this).create();
    }

    private void bindViews() {
        backButton = findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.title);
        cancelButton = findViewById(R.id.cancel);
        classificationList = (ListView) findViewById(R.id.classification_list);
        productList = (ListView) findViewById(R.id.product_list);
        totalPriceView = (TextView) findViewById(R.id.total_price);
        confirmButton = (FrameTextView) findViewById(R.id.confirm);
    }

    private void initData() {
        if (onlyBrowse) {
            titleView.setText(AppUtils.getString(R.string.title_activity_choose_product_only_read));
        } else {
            titleView.setText(AppUtils.getString(R.string.title_activity_choose_product));
        }

        // A short overshoot slide from the left that replays each time the product list is filled
        // with another category's goods.
        slideAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_in_from_left);
        slideAnimation.setInterpolator(new OvershootInterpolator(1.0F));
        slideAnimation.setDuration(350L);

        classificationAdapter = new ClassificationAdapter(this);
        classificationList.setAdapter(classificationAdapter);
        productAdapter = new ProductAdapter(this, productsInCategory);
        productList.setAdapter(productAdapter);

        serviceDialog = new ServiceDialog(this).build();
    }

    private void handleClick() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(ChooseProductActivity.this);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(ChooseProductActivity.this);
            }
        });
        classificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the already selected category does nothing, so the list does not reload
                // or animate again.
                if (position != classificationAdapter.selectedPosition) {
                    classificationAdapter.selectedPosition = position;
                    classificationAdapter.notifyDataSetChanged();
                    // Scrolls the tapped category to 106 dp below the top of the list over 200 ms.
                    classificationList.smoothScrollToPositionFromTop(position, AppUtils.dp2px(106.0F), 200);
                    // Clears and refills the adapter's own list instead of assigning a new one,
                    // because ProductAdapter keeps a reference to this list.
                    productsInCategory.clear();
                    productsInCategory.addAll(categories.get(position).getGoods());
                    productAdapter.notifyDataSetChanged();
                    productList.startAnimation(slideAnimation);
                }
            }
        });
        confirmButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The order-edit path builds one Content per chosen good id, carrying the quantity
                // together with the good's price fields and reimbursable flag, and hands them to
                // the service dialog.
                if (orderId != -1) {
                    List<Content> contents = new ArrayList<>();
                    for (int i = 0; i < selectedCounts.size(); i++) {
                        int goodId = selectedCounts.keyAt(i);
                        int count = selectedCounts.valueAt(i);
                        GoodCategoryModel.Good good = findGood(goodId);
                        contents.add(new Content(goodId, good.getGoodsName(), count, good.getGoodsPrice(), good.getGoodsMaterialPrice(), good.getGoodsServicePrice(), good.isReimbursable()));
                    }
                    serviceDialog.setData(orderId, contents).show();
                } else if (faceOrder) {
                    List<ShootGoodActivity.GoodPhoto> goodPhotos = new ArrayList<>();
                    for (int i = 0; i < selectedCounts.size(); i++) {
                        int count = selectedCounts.valueAt(i);
                        for (int unit = 0; unit < count; unit++) {
                            int goodId = selectedCounts.keyAt(i);
                            GoodCategoryModel category = findCategory(goodId);
                            GoodCategoryModel.Good good = findGood(goodId);
                            // The last argument is true only when the good's repair value equals
                            // 1.
                            ShootGoodActivity.GoodPhoto goodPhoto = new ShootGoodActivity.GoodPhoto(goodId, good.getGoodsName(), good.getGoodsPrice(), category.getCategoryName(), null, good.getIfRepair() == 1);
                            goodPhotos.add(goodPhoto);
                        }
                    }
                    Intent intent = new Intent(ChooseProductActivity.this, ShootGoodActivity.class);
                    intent.putExtra("goodPhotos", (Serializable) goodPhotos);
                    AppUtils.startActivity(ChooseProductActivity.this, intent);
                }
            }
        });

    }

    private void initSearch() {
        searchButton = (ImageView) findViewById(R.id.search);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        searchBack = (LinearLayout) findViewById(R.id.search_back);
        searchText = (EditText) findViewById(R.id.search_text);
        searchClear = (ImageView) findViewById(R.id.search_clear);
        searchProductList = (ListView) findViewById(R.id.search_product_list);
        searchNullLayout = (LinearLayout) findViewById(R.id.search_null_layout);
        searchAdapter = new ProductAdapter(this, searchResults);
        searchProductList.setAdapter(searchAdapter);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        searchButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Slides the search overlay in from the right over 200 ms. Requesting focus also
                // opens the keyboard through the focus listener below.
                AppUtils.showWithAnimation(searchLayout, R.anim.translate_in_from_right_dec, 200L);
                searchText.requestFocus();
            }
        });

        searchBack.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Clearing the text runs onTextChanged with empty input, which empties the results
                // before the overlay hides. Dropping focus closes the keyboard.
                searchText.setText(null);
                searchText.clearFocus();
                productAdapter.notifyDataSetChanged();//刷新其他页面商品的选购状态
                AppUtils.hideWithAnimation(searchLayout, R.anim.translate_out_to_right_dec, 200L, View.GONE);
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field on each change rather than only the changed range, so each
                // keystroke recomputes the full ranking from the current text.
                String inputText = searchText.getText().toString();
                searchResults.clear();

                // Empty input hides the clear button and the empty-state view. searchResults is
                // already cleared, so the list goes blank without the empty-state message.
                if (TextUtils.isEmpty(inputText)) {
                    searchClear.setVisibility(View.GONE);
                    searchNullLayout.setVisibility(View.GONE);
                } else {
                    searchClear.setVisibility(View.VISIBLE);
                    // 按命中的字符数计算权重，完整包含输入内容的再加一，权重高的排在前面
                    Map<Integer, List<GoodCategoryModel.Good>> weightMap = new HashMap<>();
                    for (GoodCategoryModel category : categories) {
                        List<GoodCategoryModel.Good> goods = category.getGoods();
                        for (GoodCategoryModel.Good good : goods) {
                            String goodName = good.getGoodsName();
                            int weight = 0;
                            // Counts every input character found anywhere in the name, repeats
                            // included. For input "ab", "abc" scores 2 and then gets the
                            // exact-substring bonus for 3, while "bxa" scores 2 with no bonus
                            // because "ab" does not occur in order. Weights therefore run from 1
                            // to length + 1.
                            char[] inputChars = inputText.toCharArray();
                            for (char inputChar : inputChars) {
                                if (goodName.contains(String.valueOf(inputChar))) {
                                    weight = weight + 1;
                                }
                            }
                            if (weight == inputText.length() && goodName.contains(inputText)) {
                                weight++;
                            }
                            // Goods with no matching character are left out. A good listed under
                            // two categories is scored twice and can appear twice in the results.
                            if (weight > 0) {
                                List<GoodCategoryModel.Good> weightGoods = weightMap.get(weight);
                                if (weightGoods != null) {
                                    weightGoods.add(good);
                                } else {
                                    List<GoodCategoryModel.Good> list = new ArrayList<>();
                                    list.add(good);
                                    weightMap.put(weight, list);
                                }
                            }
                        }
                    }
                    // Walks weights from lowest to highest and inserts each group at the front, so
                    // the highest weight ends up first. Within one weight, goods keep the order
                    // they were scanned in.
                    for (int i = 1; i <= inputText.length() + 1; i++) {
                        List<GoodCategoryModel.Good> goods = weightMap.get(i);
                        if (goods != null) {
                            searchResults.addAll(0, goods);
                        }
                    }
                    if (searchResults.size() == 0) {
                        searchNullLayout.setVisibility(View.VISIBLE);
                    } else {
                        searchNullLayout.setVisibility(View.GONE);
                    }
                }
                searchAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Ties the soft keyboard to focus. Every path that clears or requests focus on the search
        // field also hides or shows the keyboard.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputMethodManager.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
                }
            }
        });

        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text triggers onTextChanged, which hides this clear button. Focus
                // is requested again so typing can continue.
                searchText.setText(null);
                searchText.requestFocus();
            }
        });

        searchProductList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the results drops focus so the keyboard closes. It returns false so
                // the list still scrolls and its rows still get clicks.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    searchText.clearFocus();
                }
                return false;
            }
        });
    }

    /**
     * Linear scan over every category for the first good with this id, returning null when none
     * matches. The confirm handler calls it once per chosen id, or once per unit in face-order
     * mode.
     */
    private GoodCategoryModel.Good findGood(int goodId) {
        for (int j = 0; j < categories.size(); j++) {
            List<GoodCategoryModel.Good> goods = categories.get(j).getGoods();
            for (int i = 0; i < goods.size(); i++) {
                if (goods.get(i).getGoodsId() == goodId) {
                    return goods.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Same scan as findGood, but returns the category that holds the first matching good, or null
     * if no good has this id.
     */
    private GoodCategoryModel findCategory(int goodId) {
        for (int j = 0; j < categories.size(); j++) {
            List<GoodCategoryModel.Good> goods = categories.get(j).getGoods();
            for (int i = 0; i < goods.size(); i++) {
                if (goods.get(i).getGoodsId() == goodId) {
                    return categories.get(j);
                }
            }
        }
        return null;
    }

    /**
     * Draws the category pane directly from the outer categories field, so reassigning that field
     * only needs a notify to take effect.
     */
    class ClassificationAdapter extends BaseAdapter {
        /**
         * Index of the highlighted category. It is written by the item click handler and by event
         * 44, which resets it to 0.
         */
        public int selectedPosition;
        private LayoutInflater inflater;

        public ClassificationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClassificationHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_product_classification, null);
                holder = new ClassificationHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.spot = (ImageView) convertView.findViewById(R.id.spot);
                convertView.setTag(holder);
            } else {
                holder = (ClassificationHolder) convertView.getTag();
            }
            holder.name.setText(categories.get(position).getCategoryName());

            // Hides the marker first because rows are recycled, then shows it if any good in this
            // category has an entry in selectedCounts. The break only leaves the inner loop, so
            // the outer loop keeps checking the remaining goods.
            holder.spot.setVisibility(View.GONE);
            List<GoodCategoryModel.Good> goods = categories.get(position).getGoods();
            for (GoodCategoryModel.Good good : goods) {
                for (int i = 0; i < selectedCounts.size(); i++) {
                    if (good.getGoodsId() == selectedCounts.keyAt(i)) {
                        holder.spot.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            // Highlights the selected row with the layer background and theme text color. Other
            // rows get their background and text color reset, since a recycled view may still
            // carry the highlight.
            if (position == selectedPosition) {
                convertView.setBackgroundResource(R.drawable.item_classify_layer);
                holder.name.setTextColor(Color.parseColor(AppUtils.getString(R.color.theme_orange)));
            } else {
                convertView.setBackground(null);
                holder.name.setTextColor(Color.parseColor(AppUtils.getString(R.color.black)));
            }

            return convertView;
        }

        class ClassificationHolder {
            TextView name;
            ImageView spot;
        }

    }

    /**
     * Used twice, once for the category's goods and once for search results. Both instances read
     * and write the same selectedCounts, so a quantity is the same wherever the good is shown.
     */
    class ProductAdapter extends BaseAdapter {
        private List<GoodCategoryModel.Good> items;
        private LayoutInflater inflater;

        public ProductAdapter(Context context, List<GoodCategoryModel.Good> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ProductHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_product_choose, null);
                holder = new ProductHolder();
                holder.picture = (ImageView) convertView.findViewById(R.id.picture);
                holder.reimbursableFlag = convertView.findViewById(R.id.flag_reimbursable);
                holder.reduce = (FrameLayout) convertView.findViewById(R.id.reduce);
                holder.add = (FrameLayout) convertView.findViewById(R.id.add);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                holder.container = (LinearLayout) convertView.findViewById(R.id.container);
                holder.containerPrice = (TextView) convertView.findViewById(R.id.container_price);
                holder.containerFee = (TextView) convertView.findViewById(R.id.container_fee);
                // The listeners are attached once per inflated row and read holder.goodId when
                // clicked, because getView rewrites that id each time the row is recycled for
                // another good.
                holder.reduce.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int goodId = holder.goodId;
                        int count = selectedCounts.get(goodId, 0);
                        // Reaching zero deletes the entry instead of storing 0, which keeps
                        // selectedCounts free of zero values. The row's minus button and count are
                        // hidden, and the good disappears from the totals.
                        if (--count <= 0) {
                            selectedCounts.delete(goodId);
                            holder.count.setText("0");
                            holder.reduce.setVisibility(View.INVISIBLE);
                            holder.count.setVisibility(View.INVISIBLE);
                        } else {
                            selectedCounts.put(goodId, count);
                            holder.count.setText(count + "");
                        }
                        // Every quantity change recomputes the total and the confirm button state,
                        // and redraws the category pane so its selected-goods markers stay
                        // current.
                        updateTotal();
                        classificationAdapter.notifyDataSetChanged();
                    }
                });
                holder.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int goodId = holder.goodId;
                        int count = selectedCounts.get(goodId, 0);
                        count = count + 1;
                        selectedCounts.put(goodId, count);
                        holder.count.setText(count + "");
                        holder.reduce.setVisibility(View.VISIBLE);
                        holder.count.setVisibility(View.VISIBLE);
                        updateTotal();
                        classificationAdapter.notifyDataSetChanged();
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ProductHolder) convertView.getTag();
            }
            GoodCategoryModel.Good product = items.get(position);
            // Must be set before any click on this row, since the plus and minus handlers take
            // their id from the holder.
            holder.goodId = product.getGoodsId();
            int pictureSize = AppUtils.dp2px(76.0F);
            MyApp.loadImage(holder.picture, product.getGoodsImg(), -1, pictureSize, pictureSize);
            holder.reimbursableFlag.setVisibility(product.isReimbursable() ? View.VISIBLE : View.GONE);
            holder.name.setText(product.getGoodsName());
            holder.price.setText(AppUtils.twoDecimalFormat.format(product.getGoodsPrice()));
            // A good missing from selectedCounts reads as 0. Its minus button and count are then
            // made invisible rather than gone, so the row layout does not shift.
            int count = selectedCounts.get(product.getGoodsId(), 0);
            if (count > 0) {
                holder.count.setText(count + "");
                holder.reduce.setVisibility(View.VISIBLE);
                holder.count.setVisibility(View.VISIBLE);
            } else {
                holder.count.setText("0");
                holder.reduce.setVisibility(View.INVISIBLE);
                holder.count.setVisibility(View.INVISIBLE);
            }
            // The material and service price row shows only when the material price string is
            // non-empty. The service price is shown as it is, without a check of its own.
            if (!TextUtils.isEmpty(product.getGoodsMaterialPrice())) {
                holder.containerPrice.setText(product.getGoodsMaterialPrice());
                holder.containerFee.setText(product.getGoodsServicePrice());
                holder.container.setVisibility(View.VISIBLE);
            } else {
                holder.container.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ProductHolder {
            int goodId;
            ImageView picture;
            View reimbursableFlag;
            FrameLayout reduce, add;
            TextView name, price, count;
            LinearLayout container;
            TextView containerPrice, containerFee;
        }

    }

    /**
     * Sums price times quantity over the chosen goods. For example, two of a 12.50 good and one of
     * a 3.00 good give 28.00, formatted with two decimals. Confirm is enabled only while some good
     * is chosen. An id no longer found in categories adds nothing, because getGoodPrice returns 0.
     */
    private float updateTotal() {
        float total = 0;
        for (int i = 0; i < selectedCounts.size(); i++) {
            int goodId = selectedCounts.keyAt(i);
            int count = selectedCounts.valueAt(i);
            float goodPrice = getGoodPrice(goodId);
            total = total + goodPrice * count;
        }
        totalPriceView.setText(AppUtils.twoDecimalFormat.format(total));
        if (selectedCounts.size() > 0) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
        return total;
    }

    /**
     * Same category scan as findGood, returning the first match's price, or 0 when no good has
     * this id.
     */
    private float getGoodPrice(int goodId) {
        for (int j = 0; j < categories.size(); j++) {
            List<GoodCategoryModel.Good> goods = categories.get(j).getGoods();
            for (int i = 0; i < goods.size(); i++) {
                if (goods.get(i).getGoodsId() == goodId) {
                    return goods.get(i).getGoodsPrice();
                }
            }
        }
        return 0;
    }

    /**
     * 释放缓存的照片
     */
    private void releaseLastCachedPhotos() {
        // The cache is a static field of the photo screen, so it outlives that activity. Each
        // photo is recycled and nulled, then the list itself is dropped so the next screen starts
        // empty.
        if (ShootGoodActivity.cachedPhotos != null) {
            for (ShootGoodActivity.GoodPhoto cachedPhoto : ShootGoodActivity.cachedPhotos) {
                if (cachedPhoto.photo != null) {
                    cachedPhoto.photo.recycle();
                    cachedPhoto.photo = null;
                }
            }
            ShootGoodActivity.cachedPhotos = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown so photos taken during this visit are also released when
        // the screen goes away.
        releaseLastCachedPhotos();
    }

    /**
     * 动态改变选购的商品是否可报销，逻辑:
     * 传入的数组为空，则全部可报销；数组里有数据，则只有数组中的商品可报销
     */
    private void dynamicChangeReimbursableStatus(Integer[] reimbursableItems) {
        // A null array marks every good reimbursable. Any non-null array, even an empty one, marks
        // only the ids it contains, so an empty array leaves none reimbursable.
        boolean isAllReimbursable = false;
        Set<Integer> reimbursableGoodIds = new HashSet<>();
        if (null == reimbursableItems) {
            isAllReimbursable = true;
        } else {
            reimbursableGoodIds = new HashSet<>(Arrays.asList(reimbursableItems));
        }
        List<GoodCategoryModel.Good> goods;
        for (GoodCategoryModel category : categories) {
            goods = category.getGoods();
            for (GoodCategoryModel.Good good : goods) {
                // Changes the flag on the shared Good objects, so every list that shows these
                // goods sees the new value once it is redrawn.
                good.setReimbursable(isAllReimbursable || reimbursableGoodIds.contains(good.getGoodsId()));
            }
        }
        productAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        // Passed to handleEvent at the end. Codes 44, 45, 46, 47 and 119 leave it true. Unknown
        // codes, and matching 1006 or 1022 events, pass false. A 1006 or 1022 event for another
        // order returns early, so handleEvent is not called.
        boolean toBase = true;
        switch (event.getCode()) {
            case 44:
                // Replaces the whole category list. If an order is being edited, its preview is
                // requested now that goods can be looked up by id.
                categories = (List<GoodCategoryModel>) event.getData();
                if (orderId != -1) {
                    HttpManager.fetchOrderPreview(orderId);
                }
                // Selects the first category and shows its goods. With an empty list the product
                // pane keeps its old contents, but the category pane is still redrawn.
                if (categories.size() > 0) {
                    productsInCategory.clear();
                    productsInCategory.addAll(categories.get(0).getGoods());
                    classificationAdapter.selectedPosition = 0;
                    productAdapter.notifyDataSetChanged();
                    productList.startAnimation(slideAnimation);
                }
                classificationAdapter.notifyDataSetChanged();
                break;
            case 45:
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_pos), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(ChooseProductActivity.this, OrderActivity.class));
                        finish();
                    }
                }, null, null, false);
                break;

            case 46:
                // Passes the current order id and the returned contents to the main screen, then
                // closes this one.
                ContentsModel payContents = (ContentsModel) event.getData();
                Intent payToMain = new Intent(this, MainActivity.class);
                payToMain.putExtra("payOrderId", orderId);
                payToMain.putExtra("contents", payContents);
                startActivity(payToMain);
                finish();
                break;

            case 47:
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                break;

            case 1006: {
                final CancelOrderModel cancelOrder = (CancelOrderModel) event.getData();
                // Only a cancellation of the order shown here is handled, and 1012 is posted on
                // the bus before the dialog opens.
                if (cancelOrder.getOrderId() == orderId) {
                    MyApp.eventBus.post(new BusEvent(1012, null));

                    // The spans are set before the result text is inserted at index 0. Because
                    // they are exclusive at both ends, the inserted text stays outside them, so
                    // only the leading line breaks and the reason get 15 dp gray styling.
                    SpannableStringBuilder contentBuilder = new SpannableStringBuilder("\n\n" + AppUtils.formatString(R.string.cancel_order_reason,
                            cancelOrder.getCancelReason()));
                    contentBuilder.setSpan(new AbsoluteSizeSpan(15, true), 0, contentBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    contentBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(AppUtils.getString(R.color.theme_gray))), 0, contentBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    contentBuilder.insert(0, cancelOrder.getResult());

                    AppUtils.createDialog(
                            this,
                            contentBuilder,
                            AppUtils.getString(R.string.alertdialog_see_it),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ChooseProductActivity.this, OrderDetailActivity.class);
                                    intent.putExtra("orderId", cancelOrder.getOrderId());
                                    startActivity(intent);
                                    finish();
                                }
                            },
                            AppUtils.getString(R.string.alertdialog_got_it),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            },
                            false
                    );
                    toBase = false;
                    break;
                }
                return;
            }
            case 119:
                Integer[] reimbursableItems = (Integer[]) event.getData();
                dynamicChangeReimbursableStatus(reimbursableItems);
                break;
            case 1022:
                // Unboxes the event data. Only an event for this screen's order opens a dialog
                // that closes the screen when confirmed.
                int removeOrderId = (Integer) event.getData();
                if (removeOrderId == orderId) {
                    AppUtils.showDialog(this, R.string.remove_order_dispatch, R.string.alertdialog_pos, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, -1, null, false);
                    toBase = false;
                    break;
                }
                return;
            default:
                toBase = false;
                break;
        }
        handleEvent(event, toBase);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = true;
        // In order-edit mode the back key sends the whole task to the background instead of
        // finishing, and the key is reported as handled. Every other key, and every key in the
        // other modes, goes to the default handling.
        if (faceOrder || onlyBrowse || keyCode != KeyEvent.KEYCODE_BACK) {
            handle = super.onKeyDown(keyCode, event);
        } else {
            moveTaskToBack(true);
        }
        return handle;
    }

}
