package com.apptimize;

/**
 * Hash key built from a name, an owner class, a value class and an optional index. equals compares
 * all four fields and treats two nulls as equal, and hashCode mixes the same four fields, so equal
 * keys always get equal hashes.
 */
class ClassPairKey {
    private final String name;
    private final Integer index;
    private final Class<?> ownerType;
    private final Class<?> valueType;

    public ClassPairKey(String name, Class<?> ownerType, Class<?> valueType, Integer index) {
        this.name = name;
        this.ownerType = ownerType;
        this.valueType = valueType;
        this.index = index;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClassPairKey other = (ClassPairKey) obj;
        if (this.name != null) {
            if (!this.name.equals(other.name)) {
                return false;
            }
        } else if (other.name != null) {
            return false;
        }
        if (this.ownerType != null) {
            if (!this.ownerType.equals(other.ownerType)) {
                return false;
            }
        } else if (other.ownerType != null) {
            return false;
        }
        // The boxed index is compared with equals rather than ==, so two separate Integer objects
        // holding the same number still match.
        if (this.index != null ? !this.index.equals(other.index) : other.index != null) {
            return false;
        }
        if (this.valueType != null) {
            return this.valueType.equals(other.valueType);
        }
        return other.valueType == null;
    }

    @Override
    public int hashCode() {
        int flag = ExperimentDetails.flowFlag;
        int nameHash = (this.name != null ? this.name.hashCode() : 0) * 31;
        int ownerHash = this.ownerType != null ? this.ownerType.hashCode() : 0;
        // Null fields count as 0. For example, hashes name=1, owner=2, value=3, index=4 give
        // ((1*31+2)*37+3)*41+4 = 50188.
        int result = ((((nameHash + ownerHash) * 37) + (this.valueType != null ? this.valueType.hashCode() : 0)) * 41) + (this.index != null ? this.index.hashCode() : 0);
        // The counter update does not change the returned hash.
        if (flag != 0) {
            int sequence = Log2.sequence;
            Log2.sequence = sequence + 1;
        }
        return result;
    }
}
