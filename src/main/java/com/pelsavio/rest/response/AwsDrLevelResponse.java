package com.pelsavio.rest.response;

public class AwsDrLevelResponse extends AwsResponse {
}
