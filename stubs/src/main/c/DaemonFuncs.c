/*
 * Stand-in for the licence daemon's library (DaemonFuncs), which
 * com.garralin.ime.license.jna.JnaInvoke loads through JNA. The real daemon cannot be had here,
 * so this library never grants a licence: every call refuses, for any input, setting or date,
 * and the last message says so. It reads no file, environment variable or clock.
 *
 * The checks return int (JNA maps a Java boolean return to a native int): always 0, false.
 */

static const char *LAST_MESSAGE =
    "No licence is granted: this is the stand-in for the licence daemon, which refuses every check";

int DaemonFuncs_Login(void)
{
    return 0;
}

int DaemonFuncs_Check(void)
{
    return 0;
}

int DaemonFuncs_CheckModule(int module)
{
    (void) module;
    return 0;
}

const char *DaemonFuncs_GetLastMessage(void)
{
    return LAST_MESSAGE;
}
