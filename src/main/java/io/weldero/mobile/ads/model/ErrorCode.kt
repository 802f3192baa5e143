package io.weldero.mobile.ads.model

/**
 * Each constant is one shared object, so every use of a code shares its rejectList.
 */
enum class ErrorCode {
    NO_AD,
    NO_VIEW_TO_ATTACH,
    INIT_ERROR,
    SHOW_ERROR,
    LOADED_ERROR,
    REJECT_BY_FREQUENCY,
    CHANGE_FREQUENCY;

    // The config ids rejected so far in the waterfall that ended with this code.
    var rejectList: MutableList<String> = mutableListOf()
}
