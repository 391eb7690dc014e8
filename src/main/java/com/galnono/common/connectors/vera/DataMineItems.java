package com.galnono.common.connectors.vera;

import java.util.ArrayList;

/**
 * The dataMine channel list (JSON array of lr_dmList), also cached as JSON in the preferences.
 */
@SuppressWarnings("serial")
public class DataMineItems extends ArrayList<DataMineItem>
{
}
