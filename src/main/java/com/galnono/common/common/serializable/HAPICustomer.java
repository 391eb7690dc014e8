package com.galnono.common.common.serializable;

/**
 * A customer of the installer, as listed by the installer server. Shown by its name in spinners.
 */
public class HAPICustomer {
    public Integer id;
    public String name;

    @Override
    public String toString() {
        return name != null ? name : String.valueOf(id);
    }
}
