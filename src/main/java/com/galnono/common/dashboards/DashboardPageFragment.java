package com.galnono.common.dashboards;

import android.app.Activity;
import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Target;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.widgets.IHDashWidget;
import com.galnono.common.widgets.IWidgetConfigurable;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base abstract class for a dashboard page fragment holding widgets in placeholders.
 */
public abstract class DashboardPageFragment extends Fragment {

    /**
     * Tag used for every log line written by this fragment.
     */
    private final static String TAG = "IH_DashPage";

    /**
     * Stays null until setDashDefinition is called; createWidgets and updateBackground do nothing
     * without it.
     */
    protected DashDefinition mDashDef;

    // Widgets creation
    private boolean widgetsCreated = false;

    // Gratos version blocking counts
    private boolean isGratos = false;
    /**
     * The blocked-place swap runs at most once per fragment instance. isGratos is read only once,
     * in the constructor.
     */
    private boolean blockedPlacesDone = false;

    // List of Page's placeholders
    private ArrayList<WeakReference<ViewGroup>> placeHolders;
    // List of created widgets
    private HashMap<String, WeakReference<IHDashWidget>> createdWidgets;

    //Screenshot taking state - default true
    private boolean mScreenshotTaken = true;

    //Focus state
    private boolean hasFocus = false;

    /**
     * The license is checked once here. LinkedHashMap keeps widgets in placement order, so focus
     * and screenshot notifications reach them in that order.
     */
    public DashboardPageFragment() {
        super();
        isGratos = !LicenseManager.getInstance().isLicensed();
        placeHolders = new ArrayList<WeakReference<ViewGroup>>();
        createdWidgets = new LinkedHashMap<String, WeakReference<IHDashWidget>>();
    }

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState);

    /**
     * By default no place is blocked. Callers consult this in unlicensed mode.
     */
    public boolean isPlaceBlocked(String id) {
        return false;
    }

    private void createPlaceList() {
        createPlaceList(false);
    }

    /**
     * Searches the main fragment view hierarchy to create the internal
     * placeholders list needed by many functionalities.
     */
    private void createPlaceList(boolean forceRecreate) {
        //Add all placeholders to list
        if(placeHolders.size() <= 0 || forceRecreate) {
            // A placeholder is any collected view whose tag starts with "widget_". Every view tag
            // in the page must be a String or null, and tagged views must be ViewGroups, or the
            // casts below throw.
            ArrayList<View> vList = new ArrayList<View>();
            getAllChildren(vList);
            for (View v : vList) {
                // getView() is null before the view exists; the recursion then adds that null as
                // the only entry.
                if (v != null) {
                    String tag = (String) v.getTag();
                    if (tag != null && tag.startsWith("widget_")) {
                        placeHolders.add(new WeakReference<ViewGroup>((ViewGroup) v));
                    }
                }
            }
        }
    }

    private void createWidgets() {
        // Restoration runs at most once. widgetsCreated is set only after a place is processed, so
        // an empty definition map leaves it false and the next onResume tries again.
        if(!widgetsCreated && mDashDef != null) {
            Map<String, DashWidgetDef> defs = mDashDef.getStaticDef().getWidgetDefs();
            for(String place : defs.keySet()) {
                DashWidgetDef wDef = mDashDef.getStaticDef().getWidgetDefs().get(place);
                //Create an id for widget definitions stored without one
                if(wDef.id == null || wDef.id.equals("")) {
                    // 48 random bits in base 32 give at most 10 characters; the largest value,
                    // 2^48-1, is "7vvvvvvvvv". The new id is persisted at once so the same id is
                    // used on the next load.
                    SecureRandom sRandom = new SecureRandom();
                    wDef.id = new BigInteger(48,sRandom).toString(32);
                    ((DashboardActivity)getActivity()).persistDashboards();
                }
                IHUtils.logDebug(TAG, "Page "+wDef.id+" - Trying to restore widget on " + place + "...");
                placeWidget(place, wDef);
                widgetsCreated = true;
            }
        }
    }

    /**
     * Recursive inner method for getAllChildren
     */
    private void getAllChildren(View v, ArrayList<View> vList) {
        // Leaves are added once. A ViewGroup is added once, whether or not it has children.
        if (!(v instanceof ViewGroup)) {
            vList.add(v);
        } else {
            ViewGroup vg = (ViewGroup) v;
            vList.add(v);
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                getAllChildren(child, vList);
            }
        }
    }

    /**
     * Collects all Views contained (recursively) in the fragment's view.
     *
     * @param vList List receiving the views
     */
    private void getAllChildren(ArrayList<View> vList) {
        getAllChildren(getView(), vList);
    }

    /**
     * Checks for blocked places, and place blocked messages widgets into them.
     */
    private void replaceBlockedPlaces() {
        // Only in unlicensed mode. Any existing content of a blocked placeholder is replaced by
        // the blocked-place layout.
        if(!blockedPlacesDone && isGratos) {
            createPlaceList();
            //Replace all blocked places by trial message placeholder
            for (WeakReference<ViewGroup> vRef : placeHolders) {
                ViewGroup plHolder = vRef.get();
                if (isPlaceBlocked((String) plHolder.getTag())) {
                    plHolder.removeAllViews();
                    plHolder.addView(getActivity().getLayoutInflater().inflate(R.layout.blockedplaceholder, null));
                }
            }
            blockedPlacesDone = true;
        }
    }

    /**
     * The definition is in the page while the widget sets itself up from it, and stays and is
     * persisted only when placeWidget returns a widget, so a failed placement leaves the dashboard
     * unchanged. Configuration starts after persisting.
     */
    public void addDeviceWidget(String place, Class<?> klass, String devId) {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("devid", devId);

        // Create the widget def
        DashWidgetDef wDef = new DashWidgetDef();
        wDef.wType = klass.getSimpleName();
        wDef.params = params;
        if(wDef.id == null || wDef.id.equals("")) {
            SecureRandom sRandom = new SecureRandom();
            wDef.id = new BigInteger(48,sRandom).toString(32);
        }

        mDashDef.getStaticDef().getWidgetDefs().put(place, wDef);
        IHDashWidget wid = placeWidget(place, wDef);
        if(wid != null) {
            AnalyticsTracker.getInstance().trackWidgetAdd(klass.getSimpleName());
            ((DashboardActivity) getActivity()).persistDashboards();
            if (wid instanceof IWidgetConfigurable) {
                ((IWidgetConfigurable) wid).configure();
            }
        } else {
            mDashDef.getStaticDef().getWidgetDefs().remove(place);
        }
    }

    /**
     * Same flow as addDeviceWidget, with an empty parameter map.
     */
    public void addWidget(String place, Class<?> klass) {
        HashMap<String, String> params = new HashMap<String, String>();

        // Create the widget def
        DashWidgetDef wDef = new DashWidgetDef();
        wDef.wType = klass.getSimpleName();
        wDef.params = params;
        if(wDef.id == null || wDef.id.equals("")) {
            SecureRandom sRandom = new SecureRandom();
            wDef.id = new BigInteger(48,sRandom).toString(32);
        }

        mDashDef.getStaticDef().getWidgetDefs().put(place, wDef);
        IHDashWidget wid = placeWidget(place, wDef);
        if (wid != null) {
            AnalyticsTracker.getInstance().trackWidgetAdd(klass.getSimpleName());
            ((DashboardActivity)getActivity()).persistDashboards();
            if(wid instanceof IWidgetConfigurable) {
                ((IWidgetConfigurable)wid).configure();
            }
        } else {
            mDashDef.getStaticDef().getWidgetDefs().remove(place);
        }
    }

    /**
     * Makes widgets draggable and placeholders drop targets. The license is checked live here,
     * unlike isGratos; in unlicensed mode blocked places reject drops.
     */
    public void enterEditMode() {
        // Put all widgets of the fragment in edit mode with the drag listener
        for (WeakReference<IHDashWidget> wRef : createdWidgets.values()) {
            IHDashWidget iHWid = wRef.get();
            if (iHWid != null) {
                iHWid.enterEditMode(touchDragListener);
            }
        }

        createPlaceList();

        boolean isLicensed = LicenseManager.getInstance().isLicensed();
        // Add DragDrop watch on placeholders
        for (WeakReference<ViewGroup> vGrRef : placeHolders) {
            ViewGroup vGr = vGrRef.get();
            if (vGr != null && (isLicensed || !isPlaceBlocked(vGr.getTag().toString()))) {
                // Each call installs a new listener that replaces the previous one.
                vGr.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        // The local state is the widget view passed to startDrag by
                        // touchDragListener.
                        View currentState = (View) event.getLocalState();
                        int action = event.getAction();
                        switch (action) {
                            case DragEvent.ACTION_DRAG_STARTED:
                                // do nothing
                                break;
                            case DragEvent.ACTION_DRAG_ENTERED:
                                v.setSelected(true);
                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                v.setSelected(false);
                                break;
                            case DragEvent.ACTION_DROP:
                                IHUtils.logDebug(TAG, "Drag DROP on placeholder " + v.getTag().toString());
                                if (currentState != null) {
                                    ViewGroup destContainer = (ViewGroup) v;
                                    ViewGroup srcContainer = (ViewGroup) currentState.getParent();

                                    String destPlaceId = destContainer.getTag().toString();
                                    String srcPlaceId = srcContainer.getTag().toString();

                                    DashboardActivity act = (DashboardActivity) getActivity();

                                    // --- Remove views from their containers ---

                                    WeakReference<IHDashWidget> refSrc = createdWidgets.get(destPlaceId);
                                    // This is the widget now shown in the destination place, found
                                    // by that place's tag.
                                    IHDashWidget curView = null;
                                    if (refSrc != null) {
                                        curView = refSrc.get();
                                    }
                                    IHDashWidget dragedView = (IHDashWidget) currentState;
                                    //Double check to prevent drop on self
                                    if (curView == dragedView) {
                                        // Dropping a widget onto its own place changes nothing.
                                        break;
                                    }

                                    //Remove currentView (dest place)
                                    if (curView != null) {
                                        // Both views are detached before either is re-added,
                                        // because addView on a view that still has a parent throws
                                        // IllegalStateException.
                                        destContainer.removeView(curView);
                                    }
                                    //Remove dragedView (src place)
                                    srcContainer.removeView(currentState);

                                    // --- Add views to new container ---

                                    // Add currentView to src container (instead of dragged one)
                                    if (curView != null) {
                                        srcContainer.addView(curView);
                                    }
                                    // Add dragged view to destination container
                                    destContainer.addView(currentState);

                                    WeakReference<IHDashWidget> refDrag = createdWidgets.get(srcPlaceId);
                                    if (refDrag != null && refDrag.get() == dragedView) {
                                        if (curView != null) {
                                            createdWidgets.put(srcPlaceId, new WeakReference<IHDashWidget>(curView));
                                        } else {
                                            createdWidgets.remove(srcPlaceId);
                                        }
                                    }
                                    createdWidgets.put(destPlaceId, new WeakReference<IHDashWidget>(dragedView));

                                    // --- Update Dashboard/Page defs ---
                                    // Change positions in widgetdefs, and switch static definitions

                                    DashDefinition srcPage = act.findPageOfWidget(dragedView.getDashWidgetId());
                                    // Both definitions are removed before being re-added, so each
                                    // place ends up with exactly one. The dragged definition goes
                                    // to this page, and the displaced one goes to the source page.
                                    DashWidgetDef dragViewDef = act.removeWidgetDef(dragedView.getDashWidgetId());
                                    DashWidgetDef curViewDef = null;
                                    if (curView != null) {
                                        curViewDef = act.removeWidgetDef(curView.getDashWidgetId());
                                    }

                                    //Add dragedView to dest place
                                    getDashDefinition().getStaticDef().getWidgetDefs().put(destPlaceId, dragViewDef);
                                    //Add currentView to src place
                                    if (curView != null) {
                                        srcPage.getStaticDef().getWidgetDefs().put(srcPlaceId, curViewDef);
                                    }

                                    // Called only after views and definitions both reflect the
                                    // swap.
                                    act.notifyDataChanged();
                                }
                                break;
                            case DragEvent.ACTION_DRAG_ENDED:
                                v.setSelected(false);
                                if (currentState != null) {
                                    currentState.setAlpha(1f);
                                }
                                break;
                            default:
                                break;
                        }
                        // Returning true, including for ACTION_DRAG_STARTED, keeps this view
                        // receiving the later events of the drag.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Placeholders stay in the list; only their listeners are cleared.
     */
    public void exitEditMode() {
        // Remove touch listener from all created widgets
        for (WeakReference<IHDashWidget> wRef : createdWidgets.values()) {
            IHDashWidget iHWid = wRef.get();
            if (iHWid != null) {
                iHWid.setOnTouchListener(null);
            }
        }

        // Remove DragDrop watch on placeholders
        for (WeakReference<ViewGroup> vGrRef : placeHolders) {
            ViewGroup vGr = vGrRef.get();
            if (vGr != null) {
                IHUtils.logDebug(TAG, "Removing DragDrop listener on placeholder " + vGr.getTag().toString());
                vGr.setOnDragListener(null);
            }
        }
    }

    /**
     * Gets the internal list of created widgets.
     *
     * @return The list of widgets contained in the page
     */
    public HashMap<String, WeakReference<IHDashWidget>> getCreatedWidgets() {
        return createdWidgets;
    }

    /**
     * Access the internal dashboard definition of this fragment
     *
     * @return The internal Dashboard definition
     */
    public DashDefinition getDashDefinition() {
        return mDashDef;
    }

    /**
     * Gets the inner View of the Dashboard Page: the page view itself if it is
     * an image target, else its first child.
     */
    public View getInnerView() {
        // Before the view exists getView() is null, so getChildCount throws. Any such exception is
        // logged and null is returned.
        try {
            ViewGroup outer = (ViewGroup) getView();
            if (outer instanceof Target)
                return outer;
            if (outer.getChildCount() > 0)
                return outer.getChildAt(0);
        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Problem getting inner view", e);
        }
        return null;
    }

    public ArrayList<WeakReference<ViewGroup>> getPlaceHolders() {
        return placeHolders;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * hasFocus is recorded even before widgets exist, so placeWidget can pass focus to widgets
     * created later.
     */
    public void onFocusGet() {
        IHUtils.logDebug(TAG, "onFocusGet Page " + (mDashDef != null ? mDashDef.getName() : "null"));
        hasFocus = true;
        if (widgetsCreated) {
            for (WeakReference<IHDashWidget> wRef : createdWidgets.values()) {
                IHDashWidget w = wRef.get();
                if (w != null) {
                    w.onWidFocusGet();
                }
            }
        }
    }

    public void onFocusLost() {
        IHUtils.logDebug(TAG, "onFocusLost Page " + (mDashDef != null ? mDashDef.getName() : "null"));
        hasFocus = false;
        if (widgetsCreated) {
            for (WeakReference<IHDashWidget> wRef : createdWidgets.values()) {
                IHDashWidget w = wRef.get();
                if (w != null) {
                    w.onWidFocusLost();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Widgets are restored on the first resume, once the view exists. Edit mode is applied
        // again on every resume.
        super.onResume();

        //Create widgets if not done yet
        createWidgets();

        //Turn widgets into edit mode if app is in edit mode
        if(((DashboardActivity)getActivity()).isEditing()) {
            enterEditMode();
        }
    }

    @Override
    public void onStart() {
        //Checks for blocked places and replace them by placeholders
        super.onStart();
        // onStart runs before onResume, so blocked places are filled before widgets are restored.
        replaceBlockedPlaces();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // This is the callback after the view hierarchy has been created,
        // we can now safely apply background
        super.onViewStateRestored(savedInstanceState);
        // The background needs the view hierarchy, which exists from this point on.
        updateBackground();
    }

    /**
     * Touch listener starting the drag & drop of the touched widget.
     */
    private View.OnTouchListener touchDragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // A drag starts on ACTION_DOWN. The clip data is empty because the drop listener reads
            // only the local state, which is the touched view. Alpha 0.4 dims the widget being
            // dragged.
            if (action == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                v.startDrag(data, shadowBuilder, v, 0);
                v.setAlpha(0.4f);
                return true;
            } else {
                return false;
            }
        }
    };

    public IHDashWidget placeWidget(String place, DashWidgetDef wDef) {
        IHDashWidget wid = null;
        // In unlicensed mode a blocked place never gets a widget; null is returned.
        if (isGratos && isPlaceBlocked(place)) {
            IHUtils.logErrorMessage(TAG, "Widget place is blocked");
            return wid;
        }

        // Refresh placeholders list
        createPlaceList(true);

        // plHolder is reset on each miss, so it is null after the loop unless a placeholder tagged
        // with place was found.
        ViewGroup plHolder = null;
        for (WeakReference<ViewGroup> plWRef : placeHolders) {
            plHolder = plWRef.get();
            if (plHolder != null && plHolder.getTag() != null && plHolder.getTag().equals(place)) {
                break;
            }
            plHolder = null;
        }

        if (plHolder != null) {
            // Create widget using Layout resources defined in it
            try {
                // The widget class must itself declare a static int field named
                // WIDGET_LAYOUTRESOURCE, since getDeclaredField does not see inherited fields. The
                // layout root must be an IHDashWidget. Any reflection or inflation failure is
                // caught below, and null is returned.
                int wLayResId = (int) wDef.getWidgetClass().getDeclaredField("WIDGET_LAYOUTRESOURCE").get(null);
                IHDashWidget newWid = (IHDashWidget) getActivity().getLayoutInflater().inflate(wLayResId, null);
                newWid.initializeParams(wDef.params, place, wDef.id);

                // Only a widget that could be placed is returned
                if (placeWidget(place, newWid)) {
                    wid = newWid;
                    if (hasFocus) {
                        wid.onWidFocusGet();
                    }
                }
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error while placinf widget " + wDef.wType + " at " + place, e);
                e.printStackTrace();
            }
        } else {
            IHUtils.logErrorMessage(TAG, "Could not find placeholder " + place);
        }
        return wid;
    }

    public boolean placeWidget(String place, IHDashWidget wid) {
        if (place == null || wid == null) {
            IHUtils.logErrorMessage(TAG, "Bad placeWidget arguments");
            return false;
        }

        if (isGratos && isPlaceBlocked(place)) {
            IHUtils.logErrorMessage(TAG, "Widget place is blocked");
            return false;
        }

        // Register widget in list for future update
        if (wid instanceof IHDashWidget) {
            // A later widget for the same place replaces the earlier map entry.
            createdWidgets.put(place, new WeakReference<IHDashWidget>(wid));

        }

        createPlaceList();

        ViewGroup plHolder = null;
        for (WeakReference<ViewGroup> plWRef : placeHolders) {
            plHolder = plWRef.get();
            if (plHolder != null && plHolder.getTag() != null && plHolder.getTag().equals(place)) {
                break;
            }
            plHolder = null;
        }

        if (plHolder != null) {
            // Clearing first leaves the widget as the only child, which also removes a
            // blocked-place message.
            plHolder.removeAllViews();
            plHolder.addView(wid);
            // A widget placed during edit mode can be dragged at once.
            if (((DashboardActivity)getActivity()).isEditing()) {
                wid.enterEditMode(touchDragListener);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Before saving a screenshot of the current Dashboard page, we need to notify
     * all the widgets that a screenshot is about to be taken, so that they can hide any
     * not-so-beautiful graph result and show a proper "please wait" visual effect.
     */
    public void preSaveScreenshot() {
        IHUtils.logDebug(TAG, "preSaveScreenshot()");
        mScreenshotTaken = false;
        for (WeakReference<IHDashWidget> wRef : createdWidgets.values()) {
            IHDashWidget w = wRef.get();
            if (w != null) {
                w.notifyPreScreenshot();
            }
        }
    }

    /**
     * Saves a screenshot of the current dashboard page.
     */
    public void saveScreenshot() {
        // Runs only while mScreenshotTaken is false and sets it back to true, so each request
        // gives at most one screenshot.
        if (!mScreenshotTaken) {
            IHUtils.logDebug(TAG, "Performing screenshot on " + getDashDefinition().getName());
            //Saving
            IHUtils.saveDashScreenshot(getActivity(), this);
            mScreenshotTaken = true;
        }
    }

    public void setDashDefinition(DashDefinition def) {
        mDashDef = def;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // May be called before the view exists; focus is then only recorded, because
        // widgetsCreated is still false.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            onFocusGet();
        } else {
            onFocusLost();
        }
    }

    /**
     * Sets the dashboard page background from its color, its image file or the current theme.
     */
    public void updateBackground() {
        View sCanvas = getInnerView();
        if (mDashDef != null && sCanvas != null) {
            // Precedence: the page color, then an image file (an empty name counts as none), then
            // the theme's page color. An image file is applied only when the inner view is a Target.
            if (mDashDef.getBgColor() != null) {
                sCanvas.setBackgroundColor(mDashDef.getBgColor());
            } else if (mDashDef.getBgFile() != null && !mDashDef.getBgFile().equalsIgnoreCase("")) {
                if (sCanvas instanceof Target) {
                    Uri bgUri = IHUtils.getDashPageBackgroundUri(getActivity(), mDashDef.getId());
                    ((DashboardActivity)getActivity()).mIHm.getDashIconsPicassoDownloader().load(bgUri)
                            .into((Target)sCanvas);

                } else {
                IHUtils.logErrorMessage(TAG, "Error while setting page BG could not find target");
                }
            } else {
                sCanvas.setBackgroundColor(((DashboardActivity)getActivity()).mIHm.mCurTheme.getBackgroundColor());
            }
        } else {
            Log.e(TAG, "Unable to set background on DashDefinition null");
        }
    }
}
