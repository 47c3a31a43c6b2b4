/*
 * Names the two kinds of device value: enumerated or function.
 */
package soda.com.sodasipo.Model;

enum DeviceValueType {
    DEVICE_VALUE_TYPE_ENUM,
    DEVICE_VALUE_TYPE_FUNCTION,
}
