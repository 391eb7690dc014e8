package com.galnono.common.devices;

/**
 * Marker for devices that can be controlled by voice; their widgets offer a menu item to
 * customize the voice command.
 */
public interface IVoiceControllable {
}
