/*
 * A one-value enum that AdConfig2 carries as adTypeMapper.
 */
package model

enum class AdTypeMapper {
    Direct,
}
