/*
 * Click callback that gets only the clicked view's context.
 */
package com.obletec.launcher;

import android.content.Context;

public interface OnClickListener {
    void onClick(Context context);
}
