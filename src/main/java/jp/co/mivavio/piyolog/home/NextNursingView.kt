/*
 * An empty RelativeLayout subclass whose overloaded constructors let it be inflated from XML or
 * built in code.
 */
package jp.co.mivavio.piyolog.home

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class NextNursingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr)
