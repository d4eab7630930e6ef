package com.evnelio.common.models.response;

public class TranslationResponse {
}
