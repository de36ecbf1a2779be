/*
 * Defers attaching a fragment's class to a tree until the task is run, for example on another
 * thread or later on the same one. The constructor captures the owner, the fragment, a position
 * and a root node. run() builds a ClassPairKey from the shared static key, the fragment's runtime
 * class and the position, then attaches it to the root node using the owner's node context.
 */
package com.apptimize;

class FragmentTask implements Runnable {

    final FragmentCallback owner;
    final Object fragment;
    final int pos;
    final TreeNode rootNode;

    FragmentTask(FragmentCallback owner, Object fragment, int pos, TreeNode rootNode) {
        this.owner = owner;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rootNode;
    }

    private static final String key = decode("");

    // The key is stored XOR-masked and unmasked once at class load.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every five characters, so index 7 uses 7 % 5 = 2, giving mask 30.
            switch (index % 5) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 13;
                    break;
                default:
                    mask = 31;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // getClass() gives the fragment's runtime class, not a declared type, and a null fragment
        // throws NullPointerException here.
        rootNode.attach(new ClassPairKey(key, fragment.getClass(), null, pos), owner.nodeContext);
    }
}
