package com.galnono.common.connectors.iss;

import java.util.ArrayList;

/**
 * Choices of a playlist device, a JSON array held in its "Choices" parameter.
 */
public class PlaylistChoices extends ArrayList<PlaylistItem> {
    private static final long serialVersionUID = 1L;
}
