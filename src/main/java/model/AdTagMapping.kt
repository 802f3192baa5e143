/*
 * A plain pair of an ad unit id and its format.
 */
package model

data class AdTagMapping(val adUnitId: String, val format: AdFormat)
