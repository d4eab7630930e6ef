package com.evnelio.common.models.selreRo;

/**
 * Request body of the charger activation call (sent as an empty object).
 */
public class EVActivationDetails {
}
