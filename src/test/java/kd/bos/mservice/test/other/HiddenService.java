package kd.bos.mservice.test.other;

import kd.bos.mservice.annotation.KService;

/**
 * Reached only by the pattern kd.bos.mservice.*, which has too few parts to be scanned.
 */
@KService(name = "HiddenService")
public class HiddenService {
}
