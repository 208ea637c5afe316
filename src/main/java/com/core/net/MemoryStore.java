package com.core.net;

public class MemoryStore extends Store {
}
