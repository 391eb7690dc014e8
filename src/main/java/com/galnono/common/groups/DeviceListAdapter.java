package com.galnono.common.groups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galnono.common.common.IHMain;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;

/**
 * Listview adapter that populates widgets for each device.
 */
public class DeviceListAdapter extends ArrayAdapter<IHDevice> {
    Context context; 
    int resource;
    /**
     * This is the same list handed to the superclass, so getCount and positions line up with it.
     */
    private ArrayList<IHDevice> devices;
    private IHMain manager;
 
    /**
     * Instantiates the adapter from current context, resource, devices and manager.
     *
     * @param context the context
     * @param resource the resource
     * @param devices the devices
     * @param IIManager the manager
     */
    public DeviceListAdapter(Context context, int resource, ArrayList<IHDevice> devices, IHMain IIManager) {
        super(context, resource, devices);
        this.context = context;
        this.resource = resource;
        this.devices = devices;
        this.manager = IIManager;
    }
    
    /**
     * convertView is ignored; each row is whatever the widget manager returns for the device.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IHDevice device = devices.get(position);
        return manager.getWidgetManager(context).getListWidgetFromDevice(device);
    }
}
