/*
 * Inherits OLAP discovery behaviour unchanged, adding no members of its own.
 */
package com.dallerix.pc.dashboard.service;

import org.saiku.service.olap.OlapDiscoverService;

public class DataforDiscoverService extends OlapDiscoverService {

}
