package com.evrivel.mobile.eossdk;

/**
 * State of the browser login that LaunchURL starts and the resume callback completes or cancels.
 */
enum LoginState
{
    NONE,
    IN_PROGRESS,
    COMPLETED,
    CANCELED
}
