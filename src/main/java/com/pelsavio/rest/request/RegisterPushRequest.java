package com.pelsavio.rest.request;

public class RegisterPushRequest {
}
