/*
 * Describes the Lyon Vélo'V data connector to the JavaScript-connector base class. The
 * constructors hand IHMain and an optional id straight through to that base. The overrides return
 * fixed name, short name and type strings, look up the description and icon through the IHMain
 * context, and name the script LyonVeloVConnector. No fields are changed after construction.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

/**
 * JS Connector for Lyon VeloV.
 */
public class IHConn_LyonVeloVJS extends A_IHConn_Javascript {

    private static final String TAG = "IHConn_LyonVeloVJS";

    /**
     * Connector Name.
     */
    public static final String CONN_NAME = "V\u00e9lo\u2019V Lyon";
    /**
     * Connector Short Name.
     */
    public static final String CONN_SHORTNAME = "LVV";
    /**
     * Connector Type.
     */
    public static final String CONN_TYPE = "CONNECTOR_TYPE_DATA";
    /**
     * Connector Description String Resource.
     */
    public static final int CONN_DESCRIPTION = ResourceIds.string.pref_lyonvelov_description;
    /**
     * Connector Icon DrawableRes Resource.
     */
    public static final int CONN_ICON = ResourceIds.drawable.lyonvelovconnector;
    /**
     * Connector wizard class.
     */
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    /**
     * Constructor.
     */
    public IHConn_LyonVeloVJS(final IHMain mainObject) {
        // A null connector id goes to the base class, which decides how to treat it.
        super(mainObject, null);
    }

    /**
     * Constructor with id.
     *
     * @param mainObject IHMain
     * @param connectorId String
     */
    public IHConn_LyonVeloVJS(final IHMain mainObject, final String connectorId) {
        super(mainObject, connectorId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return CONN_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeConnector() {
        return CONN_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        // Looked up through the context on each call, so a locale change is reflected the next
        // time it is read.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bitmap getIconBitmap() {
        Bitmap bitmap = null;
        try {
            // Any exception during decoding is caught and logged, and the method then returns
            // null; the bitmap is rebuilt on every call.
            bitmap = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return bitmap;
    }

    @Override
    public String getJsFileName() {
        // Returned as a plain name without path or extension, for the base class that declares
        // this method.
        return "LyonVeloVConnector";
    }
}
