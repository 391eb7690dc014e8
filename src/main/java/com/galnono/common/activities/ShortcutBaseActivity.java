package com.galnono.common.activities;

/**
 * Base of the activities that create or run launcher shortcuts. They need the connectors loaded
 * (scenes, cameras, dashboard pages), which IHDevActivity does.
 */
public abstract class ShortcutBaseActivity extends IHDevActivity {
}
