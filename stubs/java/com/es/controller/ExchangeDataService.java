/*
 * Stand-in for the app-exchange ad SDK's data service (com.es.controller.ExchangeDataService),
 * which no registry serves. It holds no ads.
 */
package com.es.controller;

public class ExchangeDataService {
}
