package com.evnelio.common.models.norvoMex;

public class ResponseObjectWrapper {
}
