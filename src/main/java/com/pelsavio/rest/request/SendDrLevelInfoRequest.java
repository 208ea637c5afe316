package com.pelsavio.rest.request;

public class SendDrLevelInfoRequest {
}
