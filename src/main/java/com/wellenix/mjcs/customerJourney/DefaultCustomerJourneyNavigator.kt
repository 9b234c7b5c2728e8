/*
 * A navigator that keeps every default hook of CustomerJourneyNavigator unchanged.
 */
package com.wellenix.mjcs.customerJourney

internal class DefaultCustomerJourneyNavigator : CustomerJourneyNavigator
