package com.cytedor.trade;

import com.core.net.Downloader;
import com.core.net.NetworkClient;
import com.core.util.Database;
import com.cytedor.trade.client.TradeActions;

public interface Actions {
	Downloader getReliableDownloader();

	Database.Table getPopupsStore();

	Database.Table getDataStore();

	Database.Table getAppStatusStore();

	Database.Table getWebDataStore();

	NetworkClient getRemoteConfig();

	void addPushHandler(IPushCallback handler);

	TradeActions getPushService();

	String getChannel();

	int getGollarBalance(boolean refresh);
}
