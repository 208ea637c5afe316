package com.cytedor.trade;

public interface IPushCallback {
}
