/*
 * Contract for picking service addresses by service id: a single choice, or the list of available
 * ones.
 */
package org.dalvibex.eureka.util;

import java.util.List;

import org.dalvibex.eureka.dto.AlanServiceAddress;

public interface ServiceAddressSelector {

    AlanServiceAddress selectOne(String serviceId);

    List<AlanServiceAddress> selectAvailableServers(String serviceId);
}
