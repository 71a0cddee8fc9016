/*
 * Contract for recording a stage's done flag and moving a Clip onward.
 */
package com.ellavex.tasks;

import com.ellavex.model.Clip;

public interface Pipeline {
    public void setStage(int stage, boolean isDone);
    public Clip advance(Clip clip);
}
