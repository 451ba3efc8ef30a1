/*
 * Runnable that has its owning BleConfigSession build the search-step packet and write it, one
 * packet per run.
 */
package com.ralvitra.bleconfig;

//构建类型为7的数据包并发送
class SearchTask implements Runnable {
    final BleConfigSession owner;

    SearchTask(BleConfigSession owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        byte[] packet = owner.buildPacket(owner.STEP_SEARCH);
        owner.writePacket(packet);
    }
}
