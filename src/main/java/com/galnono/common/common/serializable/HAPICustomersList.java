package com.galnono.common.common.serializable;

import java.util.List;

/**
 * Answer of the installer server listing the installer's customers.
 */
public class HAPICustomersList {
    public List<HAPICustomer> payload;
}
