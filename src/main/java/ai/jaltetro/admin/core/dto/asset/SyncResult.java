/*
 * Holds the outcome of one asset sync: four counters and a list of error messages. The setters
 * overwrite the counters with whole values rather than adding to them, so whoever runs the sync
 * does the counting. Errors build up one at a time through addError.
 */
package ai.jaltetro.admin.core.dto.asset;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts of one asset sync from an online repository, plus the error messages it collected.
 * errors starts empty, so callers can test it without a null check.
 */
@Schema(description = "Result of syncing assets from an online repository")
public class SyncResult {

    @Schema(description = "Number of assets found in the repository")
    private int total;

    @Schema(description = "Number of assets added")
    private int added;

    @Schema(description = "Number of assets updated")
    private int updated;

    @Schema(description = "Number of assets skipped (version not newer, or duplicate registry id)")
    private int skipped;

    @Schema(description = "Error messages collected during the sync")
    private List<String> errors = new ArrayList<>();

    /**
     * Appends to whatever list errors holds at the time, including a list handed in through
     * setErrors.
     */
    public void addError(String error) {
        errors.add(error);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getAdded() {
        return added;
    }

    public void setAdded(int added) {
        this.added = added;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    /**
     * Returns the live list rather than a copy, so anything a caller adds here becomes part of
     * this result.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Replaces the list outright and drops errors already collected; a null here makes later
     * addError calls throw NullPointerException.
     */
    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
