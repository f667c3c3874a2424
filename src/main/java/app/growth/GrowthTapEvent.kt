/*
 * Carries a tap's coordinates with a value, an origin and a popup type. The contains operator
 * tests whether the tap lies inside a rectangle, edges included, so it is written as rect in
 * event.
 */
package app.growth

import android.graphics.RectF

class GrowthTapEvent {

    var eventX = 0F

    var eventY = 0F

    var value = 0.0
    var originX = 0
    var originY = 0
    var type: PopupType = PopupType.None

    operator fun contains(area: RectF): Boolean {

        if (eventX < area.left) {
            return false
        }

        if (eventX > area.right) {
            return false
        }

        if (eventY < area.top) {
            return false
        }

        if (eventY > area.bottom) {
            return false
        }

        return true
    }

}
