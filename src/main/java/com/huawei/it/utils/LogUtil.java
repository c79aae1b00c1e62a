/*
 * Adds nothing; gives the inherited logging helpers this package's name.
 */
package com.huawei.it.utils;

import com.huawei.mjet.common.LogTools;

public class LogUtil extends LogTools {
}
