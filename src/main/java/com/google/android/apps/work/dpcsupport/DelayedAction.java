/*
 * Runnable shared by two delayed jobs and chosen by kind. Kind 0 treats the target as an
 * AddAccountExceptionHandler and reports EXCEPTION_ADDING_ACCOUNT.
 */
package com.google.android.apps.work.dpcsupport;

import common.AddAccountError;

final class DelayedAction implements Runnable {
    final Object target;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final AddAccountExceptionHandler handler = (AddAccountExceptionHandler) target;
                handler.callback.onError(AddAccountError.EXCEPTION_ADDING_ACCOUNT);

                break;
            // Every kind other than 0 lands here, so the target must then be a
            // PlayServicesUpdater, which posts this with kind 1.
            default:
                final PlayServicesUpdater updater = (PlayServicesUpdater) target;
                PlayServicesUpdater.onUpdateTimeout(updater);
                break;
        }
    }

    public DelayedAction(Object object, int kind) {
        this.kind = kind;
        this.target = object;
    }
}
