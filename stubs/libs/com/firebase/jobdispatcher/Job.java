// Stand-in for Firebase JobDispatcher's Job (a job scheduling library, not served by any
// registry): the description of a job, made with Job.Builder.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
    static final int LIFETIME_UNTIL_NEXT_BOOT = 1;
    static final int LIFETIME_FOREVER = 2;

    final String tag;
    final Class<? extends JobService> service;
    final Trigger trigger;
    final boolean recurring;
    final int lifetime;
    final boolean replaceCurrent;
    final int constraints;
    final Bundle extras;

    private Job(Builder builder) {
        tag = builder.tag;
        service = builder.service;
        trigger = builder.trigger;
        recurring = builder.recurring;
        lifetime = builder.lifetime;
        replaceCurrent = builder.replaceCurrent;
        constraints = builder.constraints;
        extras = builder.extras == null ? new Bundle() : new Bundle(builder.extras);
    }

    public static final class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private Trigger trigger;
        private boolean recurring;
        private int lifetime = LIFETIME_UNTIL_NEXT_BOOT;
        private boolean replaceCurrent;
        private int constraints;
        private Bundle extras;

        Builder() {
        }

        public Builder addConstraint(int constraint) {
            // This stub refuses any constraint except ON_ANY_NETWORK, whereas the published
            // JobDispatcher Builder also accepts its other flags, such as ON_UNMETERED_NETWORK,
            // DEVICE_CHARGING and DEVICE_IDLE, and ORs them together.
            if (constraint != Constraint.ON_ANY_NETWORK) {
                throw new IllegalArgumentException("Unsupported constraint: " + constraint);
            }
            constraints |= constraint;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            if (lifetime != LIFETIME_UNTIL_NEXT_BOOT && lifetime != LIFETIME_FOREVER) {
                throw new IllegalArgumentException("Unknown lifetime: " + lifetime);
            }
            this.lifetime = lifetime;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            if (tag == null || tag.isEmpty()) {
                throw new IllegalStateException("A job needs a tag");
            }
            if (service == null) {
                throw new IllegalStateException("A job needs a service");
            }
            if (recurring && (trigger == null || trigger.windowEnd == 0)) {
                throw new IllegalStateException("A recurring job needs an execution window");
            }
            return new Job(this);
        }
    }
}
