package com.cytedor.trade.client;

/** Room for what an app adds to the SDK; TradeClient holds it for the app. */
public class TradeExtension {
}
