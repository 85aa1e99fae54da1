/*
 * Declares an empty PrivateMessage type with no fields or methods.
 */
package com.briritra.app.pojo;

public class PrivateMessage {
}
