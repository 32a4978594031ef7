/*
 * Shows the device information held by BleControl as a titled list in which each record becomes a
 * name row followed by a value row. onCreateView builds the view once and caches it for later
 * calls. The row list is filled from bc.getInfoList() only while it is still empty, so later
 * changes to that list are not picked up. The list adapter gets this fragment as its listener and
 * calls back into onSettingAdapterUpdate to redraw the visible rows. The host activity must
 * implement OnFragInfoListener, or attaching fails.
 */
package com.teltario.tuf_detective_2.tabfragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.control.BleControl;
import com.teltario.control.SimpleInfo;
import com.teltario.tuf_detective_2.R;
import com.teltario.utils.listview.SettingItem;
import com.teltario.utils.listview.SettingListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends Fragment implements SettingListViewAdapter.onSettingAdapterUpdaterListener {

    /**
     * Holds two entries per info record, a CATEGORY row then an ITEM row, in the same order as
     * bc.getInfoList().
     */
    List<SettingItem> mSettingItemList = new ArrayList<SettingItem>();
    TextView infoTitle;

    Context mContext;

    View mRootView;
    ListView settingListView;

    private InfoFragment m_this = null;
    private OnFragInfoListener m_listener = null;
    private List<SimpleInfo> mInfoList = new ArrayList<>();

    /**
     * Row-type tags passed to SettingItem. CATEGORY rows carry the bullet icon and the record's
     * name, and ITEM rows carry its value.
     */
    public static final int CATEGORY = 1;
    public static final int ITEM = 2;
    public static final int CATEGORY_COUNT = 3;
    BleControl bc = BleControl.instance();


    // Container Activity must implement this interface
    public interface OnFragInfoListener {
        void setFragInfoUpdateHandler(Handler handler);
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // avoid the View existed, init twice !
        if (mRootView != null)
            return mRootView;

        // Data is loaded only on the first build. If the info list was empty at that time, the
        // check lets a later build retry.
        if(mSettingItemList.size() ==0  )
            InitSettingData();

        // The application context is kept rather than the activity. Dp2Px reads density from it,
        // so this must run before setListViewHeightBasedOnChildren.
        mContext = getActivity().getApplication();

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_tabs_info, container, false);

        infoTitle = (TextView) mRootView.findViewById(R.id.info_frag_title);
        infoTitle.setText(getString(R.string.title_info));
        infoTitle.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Black.ttf" ));

        settingListView = (ListView) mRootView.findViewById(R.id.info_listView);
        // Passing this fragment as the adapter's listener is what routes adapter update requests
        // to onSettingAdapterUpdate.
        settingListView.setAdapter(new SettingListViewAdapter(inflater, mSettingItemList, getActivity(), this));

        return mRootView;
    }
    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel. For example,
     * 20dp at density 2.0 gives 40.5, which becomes 40, and at density 2.65 it gives 53.5, which
     * becomes 53.
     */
    public int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    /**
     * Uses a fixed 20dp per row rather than measuring the children. The row count comes from
     * settingListView's adapter, while the height is applied to the listView argument. Example
     * with 3 rows, 53px rows and a 2px divider: the loop gives 3 × 53 = 159, plus 2 × 2 = 4, for
     * 163.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = settingListView.getAdapter();

        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            totalHeight += Dp2Px(mContext,20);
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            m_listener = (OnFragInfoListener) activity;
            // Registers a null handler with the activity, so no update handler is offered from
            // this fragment.
            m_listener.setFragInfoUpdateHandler(null);
        } catch (ClassCastException e) {
            // Converts a failed cast into a ClassCastException whose message names the activity
            // that lacks the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragInfoListener");
        }
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        m_this = this;
    }

    public void InitSettingData() {
        // Each record yields two rows. For example, 3 records give 6 rows ordered name, value,
        // name, value, name, value.
        for (int i = 0; i < bc.getInfoList().size(); i++) {
            mSettingItemList.add(new SettingItem(CATEGORY, R.drawable.bullet_point_w, bc.getInfoList().get(i).getName()));
            mSettingItemList.add(new SettingItem(ITEM, bc.getInfoList().get(i).getValue()));
        }
    }

    @Override
    public void onSettingAdapterUpdate() {
        // Redraws the visible rows from the existing mSettingItemList. bc is not read again here.
        settingListView.invalidateViews();
    }

}
