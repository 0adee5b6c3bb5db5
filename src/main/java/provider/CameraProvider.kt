/*
 * An empty type, which ProviderFuture completes with.
 */
package provider

class CameraProvider
