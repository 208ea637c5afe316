package com.core.net;

public class TradeCallback extends Store {
}
