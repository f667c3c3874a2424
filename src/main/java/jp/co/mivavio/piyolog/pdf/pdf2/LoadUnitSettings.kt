/*
 * Returns the growth-curve source setting read for the given activity.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import app.common.AppSettings

suspend fun LoadUnitSettings(activity: Pdf2MenuActivity) =
    AppSettings.getGrowthCurveSource(activity)
