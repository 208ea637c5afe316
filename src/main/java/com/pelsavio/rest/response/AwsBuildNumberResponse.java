package com.pelsavio.rest.response;

public class AwsBuildNumberResponse extends AwsResponse {
}
