/*
 * A CompletableFuture that completes with a CameraProvider.
 */
package futures

import provider.CameraProvider
import java.util.concurrent.CompletableFuture

class ProviderFuture : CompletableFuture<CameraProvider>()
