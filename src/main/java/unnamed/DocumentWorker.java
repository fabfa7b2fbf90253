/*
 * Runs one background job on its own thread, chosen by the constructor through mode. The
 * one-argument page constructor sets mode -1, and run loads that document's request through its
 * loader. The two-argument constructor sets mode 1 and continues rendering target. The String
 * constructor leaves mode at 0, and run submits key once LogicalDocument reports it is
 * initialized.
 */
package unnamed;

import com.opera.mini.generic.LogicalDocument;

public final class DocumentWorker extends Thread {
    public LogicalDocument document;
    public int mode;

    public LogicalDocument target;

    public String key;

    public DocumentWorker(LogicalDocument page) {
        document = page;
        mode = -1;
    }

    public DocumentWorker(LogicalDocument page, int variant) {
        target = page;
        mode = 1;
    }

    public DocumentWorker(String key) {
        this.key = key;
    }

    public final void run() {
        switch (mode) {
        case 1:
            target.continueRendering();
            break;
        case -1:
            document.loader.load(document.getRequest(),
                    document.requestMode, document.requestOptions);
            break;
        default:
            submit();
            break;
        }
    }

    private void submit() {
        // Polls every 200 ms; an interrupt is ignored and the wait goes on.
        while (!LogicalDocument.initialized) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        // The wrapped key is pushed between beginTask and endTask.
        LogicalDocument.vm.beginTask();
        LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(key));
        LogicalDocument.vm.endTask(5);
    }
}
