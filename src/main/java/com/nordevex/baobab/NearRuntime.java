package com.nordevex.baobab;

import app.chat.Ble;
import app.chat.Mesh;

/**
 * An activity that hosts the Near transports. The chat screen sends over mesh or BLE only when its
 * host is one; either getter returns null while that transport is not started.
 */
public interface NearRuntime {

    Ble nearBleOrNull();

    Mesh nearMeshOrNull();
}
