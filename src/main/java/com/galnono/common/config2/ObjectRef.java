package com.galnono.common.config2;

/**
 * Class to hold Object ref
 */

public class ObjectRef {
    /**
     * Only the id of the referenced object is kept.
     */
    public String id;
}
