package com.lanredor.ramani.routing.helper;

/**
 * An address found by a search; named by RoutingListener.SearchAddressListener.
 */
public class SearchAddressModel {
}
