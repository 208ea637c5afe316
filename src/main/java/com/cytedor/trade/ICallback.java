package com.cytedor.trade;

import android.os.Bundle;

public interface ICallback {
	void onResult(boolean success, Bundle result, Throwable error);
}
