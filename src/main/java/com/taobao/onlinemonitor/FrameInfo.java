/*
 * The element type of ActivityRuntimeInfo.fpsList and dragList. Nothing in the monitor puts an
 * element in those lists, so it carries no fields; it is Serializable as the record holding the
 * lists is.
 */
package com.taobao.onlinemonitor;

import java.io.Serializable;

public class FrameInfo implements Serializable
{
}
