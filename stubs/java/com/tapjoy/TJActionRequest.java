/**
 * Stand-in for the Tapjoy SDK's TJActionRequest: a purchase or reward request from placement
 * content. The stand-in's offerwall makes none.
 */
package com.tapjoy;

public interface TJActionRequest {
}
