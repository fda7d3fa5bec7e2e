package dev.zenvitro.importer;

import java.math.BigDecimal;
import java.util.UUID;

/** One balance read from another economy, in whole units. The name may be null. */
public record ImportEntry(UUID id, String name, BigDecimal amount) {}
