// 平台替身：线程池，executeOnce在一个以name命名的守护线程上运行
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }
}
