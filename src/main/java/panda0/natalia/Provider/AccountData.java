package panda0.natalia.Provider;

import panda0.natalia.crasher.android.record.KVRecord;

/**
 * One key/value row of the account provider.
 */
public class AccountData extends KVRecord {
}
