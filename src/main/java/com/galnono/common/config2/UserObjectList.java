/*
 * Names a list of UserObject items as its own type, adding nothing to ArrayList.
 */
package com.galnono.common.config2;

import java.util.ArrayList;

public class UserObjectList extends ArrayList<UserObject> {
}
